/*
 * Interface that builds a CommandHandler for a given Command value.
 */
package co.garrebex.fluttv.service;

public interface HandlerFactory {
    CommandHandler createHandler(Command command);
}
