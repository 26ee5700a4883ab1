/*
 * Resolves a name to a Scope, and each constant carries a fixed integer from 0 for NONE to 3 for
 * COMBINED.
 */
package app.scope;

public interface ScopeResolver {

    Scope resolveScope(final String name);

    enum Scope {
        NONE(0), SDK(1), GLOBAL(2), COMBINED(3);
        private final int value;

        Scope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
