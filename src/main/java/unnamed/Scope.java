/*
 * Links key/value bindings into a chain; lookup checks this scope, then each parent in turn,
 * returning the first value whose key matches, or null if none does.
 */
package unnamed;

public final class Scope {

    public static final Scope EMPTY = new Scope(null, "", "");
    
    private Scope parent;
    private String key;
    private String value;

    public Scope(Scope _parentScope, String _key, String _value) {
        parent = _parentScope;
        key = _key;
        value = _value;
    }

    public final String lookup(String _key) {
        Scope scope = this;
        while(true) {
            if(_key.equals(scope.key)) return scope.value;
            scope = scope.parent;
            if(scope == null) return null;
        }
    }
}
