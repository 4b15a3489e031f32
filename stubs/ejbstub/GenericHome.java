/*
 * Stand-in for the home of the generic EJB of an EJB container (see StubContextFactory):
 * create() gives a new GenericBean using the data source name of its binding.
 */
package ejbstub;

public class GenericHome {

    private final String dataSourceName;

    public GenericHome(String dataSourceName) {
        this.dataSourceName=dataSourceName;
    }

    public GenericBean create() {
        return new GenericBean(dataSourceName);
    }
}
