/*
 * Generic base typed by a Result subtype that declares no members.
 */
package app.results;

public abstract class ResultBase<R extends Result>
{
    
}
