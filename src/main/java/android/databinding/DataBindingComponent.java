package android.databinding;

/** The app's binding component, written here as the data-binding compiler would generate it; it has no instance adapters. */
public interface DataBindingComponent {
}
