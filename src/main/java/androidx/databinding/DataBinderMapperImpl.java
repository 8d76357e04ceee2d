/*
 * Builds the merged binding mapper with one child, the app's own generated mapper, added once at
 * construction; every layout lookup goes through MergedDataBinderMapper to that child.
 */
package androidx.databinding;

/**
 * What the data binding compiler generates for this app: the mapper DataBindingUtil creates,
 * handing each layout on to the app's own mapper.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.ixreto.DataBinderMapperImpl());
    }
}
