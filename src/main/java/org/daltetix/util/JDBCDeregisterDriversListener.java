package org.daltetix.util;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Listener that clear the database drivers associated with a specific servlet context once it is destroyed.
 * <br> Also takes care of clearing the <i>HSQLDB</i> driver threads in case this driver is detected.
 *
 */
public class JDBCDeregisterDriversListener implements ServletContextListener {

   public void contextInitialized(ServletContextEvent event) {
      System.err.println("Listener ready to unregister drivers");
   }

   /**
    * Only drivers loaded by the same class loader as this listener are deregistered. Drivers from
    * other loaders are left for their own contexts.
    */
   public void contextDestroyed(ServletContextEvent event) {
      System.err.println("Deregistering drivers loaded for this context");
      //We scan the drivers loaded.
      Enumeration drivers = DriverManager.getDrivers();
      Driver driver;
      //We deregister all the drivers loaded by the current classloader, that is to say, by the context
      //that is being undeployed/stopped...
      while (drivers.hasMoreElements()) {
    	  driver = (Driver)drivers.nextElement();
         if (doesClassLoaderMatch(driver)) {
            System.err.println("Driver " + driver + " is being deregistered.");
            try {
               DriverManager.deregisterDriver(driver);
               //We now call every HSQLDB driver we encounter to clear
               if (driver.getClass().getName().indexOf("hsqldb")!=-1) {
                  clearHSQLDBDriver(driver);
               }
            } catch (SQLException e) {
               System.err.println("Error while deregistering driver " + driver);
            }
         } else {
            System.err.println("Driver '" + driver + "' "+
                  "was not loaded for this context so, not deregistered.");
         }
      }
   }

   /**
    * Closes the HSQLDB threads, they cannot be killed but need to be "stopped" a different way.
    * @param driver Databases Driver object.
    */
   private void clearHSQLDBDriver(Driver driver) {
      try {
         // The HSQLDB classes are reached by reflection, so this listener loads without HSQLDB on
         // the classpath. A missing class is caught below.
         Class hsqldbDriverClass = Class.forName("org.hsqldb.jdbcDriver");
         if (hsqldbDriverClass.isInstance(driver)) {
            Class databaseManagerClass =
               Class.forName("org.hsqldb.DatabaseManager");
            Method getTimerMethod =
               databaseManagerClass.getMethod("getTimer", (Class[]) null);
            Class hsqlTimerClass = Class.forName("org.hsqldb.lib.HsqlTimer");
            Method shutDownMethod =
               hsqlTimerClass.getMethod("shutDown", (Class[]) null);
            Object timerObject =
               getTimerMethod.invoke(null, (Object[]) null);
            shutDownMethod.invoke(timerObject, (Object[]) null);
            Class valuePoolClass = Class.forName("org.hsqldb.store.ValuePool");
            Method clearPoolMethod =
               valuePoolClass.getMethod("clearPool", (Class[]) null);
            clearPoolMethod.invoke(null, (Object[]) null);
            System.err.println("HSQLDB driver cleared");
         }
      } catch (Exception e) {
         System.err.println("Error trying to clear HSQLDB driver");
         e.printStackTrace();
      }
   }

   /**
    * Tries to determine whether the Databases Driver was loaded for the context that is being closed. 
    * @param driver Databases Driver object.
    * @return <b>true</b> in case the Driver was loaded for the context which listener is runing on.
    */
   private boolean doesClassLoaderMatch(Driver driver) {
      // The class loaders are compared by identity, not with equals.
      return driver.getClass().getClassLoader() == getClass().getClassLoader();
   }
}
