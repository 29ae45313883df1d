// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which no package registry serves:
// it keeps what it is given and draws nothing.
package javax.microedition.m3g;

/**
 * No members here, unlike M3G's Background with its setters.
 */
public class Background {
}
