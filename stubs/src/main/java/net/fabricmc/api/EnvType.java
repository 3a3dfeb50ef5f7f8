// Small working replacement for the Fabric loader's EnvType: the side the program runs on.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
