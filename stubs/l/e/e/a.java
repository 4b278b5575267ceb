// Stand-in for a class of the React Native fork's debug package that the app reaches only under its
// release-build name: the two switches the app turns on in non-product builds for bridge-call logging.
package l.e.e;

public class a {
    public static boolean f;
    public static boolean g;
}
