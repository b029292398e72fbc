/*
 * Base type for a unit of work run by one execute call that takes no arguments.
 */
package connection;

public abstract class AbstractTask {

    public abstract void execute();

}
