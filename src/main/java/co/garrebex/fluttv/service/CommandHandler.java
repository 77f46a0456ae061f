package co.garrebex.fluttv.service;

/**
 * Handler for a command
 */
public interface CommandHandler {
    void handle();
}
