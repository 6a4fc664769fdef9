/*
 * Stand-in for the Samsung accessory SDK's exception (obfuscated name d.a.b.a.a; device SDK, not served);
 * a() is its type: 0-1 the SDK can't run, 2 not installed, 3 update needed, 4 update recommended.
 */
package d.a.b.a;

public class a extends Exception {
    private final int type;

    public a(int type, String message) {
        super(message);
        this.type = type;
    }

    public int a() {
        return type;
    }
}
