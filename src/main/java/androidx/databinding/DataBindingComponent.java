package androidx.databinding;

/**
 * The binding component the data binding compiler would generate for this app. No layout uses an
 * instance binding adapter, so it has no members.
 */
public interface DataBindingComponent {
}
