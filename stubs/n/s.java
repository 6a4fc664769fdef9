// Stand-in for an HTTP client library's client under its obfuscated name n.s (no registry serves
// that name): converter factories are handed it; the Gson converter (n.x.a) uses none of its members.
package n;

public final class s {
}
