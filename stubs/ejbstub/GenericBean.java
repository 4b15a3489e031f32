/*
 * Stand-in for the generic session bean of an EJB container (see StubContextFactory), a local
 * object in the same JVM: its executeClass methods hand on to the project's GenericEJBprocess,
 * for PL/SQL through the JNDI data source of its home, for Hibernate with the given factory.
 */
package ejbstub;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

import org.daltetix.impl.GenericEJBprocess;
import org.hibernate.SessionFactory;

public class GenericBean implements EJBLocalObject {

    static {
        // The container's naming is the default InitialContext of the code that runs in it:
        // GenericEJBprocess looks its data source up with new InitialContext().
        if (System.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY)==null)
            System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY,StubContextFactory.class.getName());
    }

    private final String dataSourceName;
    private final Map<Object,Object> instances=new HashMap<>();

    public GenericBean(String dataSourceName) {
        this.dataSourceName=dataSourceName;
    }

    public InputStream executeClass(String procedure,String[] prefixes,Boolean cutPreffixes,
            Map<?,?> parameters,Map<?,?> environment) throws IOException {
        return GenericEJBprocess.processPlSqlRequest(dataSourceName,procedure,table(parameters),
                prefixes,cutPreffixes,table(environment));
    }

    public String executeClass(Map<?,?> parameters,SessionFactory factory,String className,
            String methodName) throws IOException {
        return GenericEJBprocess.processHBRequest(className,methodName,parameters,factory,instances);
    }

    private static Hashtable<Object,Object> table(Map<?,?> map) {
        Hashtable<Object,Object> table=new Hashtable<>();
        for (Map.Entry<?,?> entry:map.entrySet())
            if (entry.getKey()!=null&&entry.getValue()!=null)
                table.put(entry.getKey(),entry.getValue());
        return table;
    }

    @Override
    public EJBLocalHome getEJBLocalHome() {
        return null;
    }

    @Override
    public Object getPrimaryKey() {
        throw new javax.ejb.EJBException("A session bean has no primary key");
    }

    @Override
    public void remove() throws RemoveException {
        instances.clear();
    }

    @Override
    public boolean isIdentical(EJBLocalObject obj) {
        return obj==this;
    }
}
