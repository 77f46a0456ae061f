/*
 * Only two values exist, so output handling chooses between NONE and LISTAPP.
 */
package co.garrebex.fluttv.service.firetv;

/**
 * What the last command queued on the ADB shell was, so its output can be read accordingly.
 */
public enum CommandType {
    NONE,
    LISTAPP
}
