package org.daltetix.xml;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.SessionFactory;
import org.daltetix.BasicOperationDescriptor;

/** Accesses an EJB with a remote call, but passing a hibernate SessionFactory
as an additional argument.
* The EJB must be a Session, and implement the method named in the URL
* that accepts a map with parameters and a Hibernate SessionFactory.
*<code> &lt;XMLOperationDescriptor theSource="ejbhb://jndiPath3.methodName1?sampleParam3" /&gt; </code>
* <b>Warning:</b>The SessionFactory is taken from the {@link org.daltetix.xml.HibernateSource.HibernateSessionHolder}
* of the servlet context, so it must already be available there
*/
 public class EJBHibernateSource extends EJBSource {

    /**@return ejbhb://
      */
    protected String getPreffix(){
        return "ejbhb://";
    }
    
    
    /**@return a class tipe array with two elements:<ul>
    <li>java.util.Map</li>
    <li>org.hibernate.SessionFactory</li></ul>
    */
    protected Class[] getArgumentsClasses(){
        // The order must match getArguments, since getMethod looks up the bean method by exactly
        // these parameter types. The bean must declare Map and SessionFactory, in that order, not
        // subtypes.
        return new Class[] {java.util.Map.class, SessionFactory.class};
    }
    
    /** @return The parameters to pass to the method: the prepared Map and the Hibernate
    * SessionFactory held in the servlet context
    * @param param The parameters already prepared for call
    * @param request The Http Request
    * @param theContext The servlet context
    * @param theParameters some more parameters
    * @param theEnvironment more parameters
    * @param theDescriptor The Operation Descriptor being run (usually an XMLOperationDescriptor)
    * @throws IOException If no Hibernate SessionFactory is available
    */
    protected Object[] getArguments(Map param, HttpServletRequest request, ServletContext theContext, Map theParameters, Map theEnvironment, BasicOperationDescriptor theDescriptor) throws java.io.IOException {
        HibernateSource.HibernateSessionHolder theHSH = HibernateSource.HibernateSessionHolder.getHSH(theContext);

        // A missing holder and a holder without a factory fail alike, before the bean is invoked.
        // getSource does not catch this IOException, so it reaches the caller unchanged.
        if((theHSH == null) || (theHSH.getSessionFactory()==null))
            throw new java.io.IOException("Hibernate session factory could not be initialised: Is null?!?!");
        else {
            // Same order as getArgumentsClasses: the prepared map first, then the factory.
            return new Object[] {param, theHSH.getSessionFactory()};
        }
    }
}
