// Stand-in for androidx.databinding's DataBindingComponent (the data binding runtime is not served):
// the binding-component type that generated bindings take; nothing here needs its members.
package androidx.databinding;

public interface DataBindingComponent {
}
