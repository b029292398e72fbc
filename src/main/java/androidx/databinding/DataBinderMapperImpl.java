package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name; the data binding compiler would generate it. It
 * hands on to the app's own mapper of its bound layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Chains the app's mapper so its layouts resolve through this merged one.
        addMapper(new com.zenvoto.mobile_terminal.DataBinderMapperImpl());
    }
}
