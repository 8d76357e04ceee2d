package androidx.databinding;

/**
 * What the data binding compiler generates for this app: the component interface through which
 * bindings would reach instance binding adapters. The app declares none, so it has no methods.
 */
public interface DataBindingComponent {
}
