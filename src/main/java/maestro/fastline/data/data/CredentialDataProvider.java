/*
 * Builds a DataProvider whose list holds only items that an optional Credential accepts. loadList
 * runs the credential's Query, or a null query when no credential is set. Change events are
 * filtered through match: new items are added only when they match, updated items are kept or
 * dropped, and deleted items are always removed. changeCredential swaps the filter and reloads the
 * list through the inherited reloadList.
 */
package maestro.fastline.data.data;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

public abstract class CredentialDataProvider<DataType> extends DataProvider<DataType> {
    /**
     * Each credential plays two roles: its Query filters the initial database load, and match
     * filters later change events. The two should select the same rows, or the list will differ
     * depending on how an item arrived.
     */
    public interface Credential<DataType> {
        boolean match(DataType dataType);

        Query getQuery();
    }

    protected Credential<DataType> mCredential;

    public CredentialDataProvider(DataCore<DataType> core, String syncIdentifierString) {
        super(core, syncIdentifierString);
    }

    public CredentialDataProvider(DataCore<DataType> core, Credential<DataType> credential, String syncIdentifierString) {
        super(core, syncIdentifierString);
        this.mCredential = credential;
    }

    @Override
    protected List<DataType> loadList(DataCore<DataType> core, FastlineSql sql) {
        // The element class is read from the subclass's generic superclass. For this to work, the
        // concrete class must extend CredentialDataProvider directly with a concrete type
        // argument, for example an anonymous subclass of CredentialDataProvider<Foo>. Otherwise
        // the cast to ParameterizedType or to Class throws ClassCastException.
        Type type = getClass().getGenericSuperclass();
        Class<DataType> dataTypeClass = (Class<DataType>) ((ParameterizedType) type).getActualTypeArguments()[0];
        return sql.list(dataTypeClass, mCredential == null ? null : mCredential.getQuery());
    }

    @Override
    public void onNewEntry(DataType dataType) {
        if (mCredential == null || mCredential.match(dataType)) {
            addItem(dataType);
        }
    }

    @Override
    public void onEntryDelete(DataType dataType) {
        removeItem(dataType);
    }

    @Override
    public void onEntryUpdate(DataType dataType, ChangeHolder changeHolder) {
        // Suppose an item no longer matches after an update. Sending it to removeItem takes it out
        // of a list it was already in.
        if (mCredential == null || mCredential.match(dataType)) {
            updateItem(dataType, changeHolder);
        } else {
            removeItem(dataType);
        }
    }

    public void changeCredential(Credential<DataType> credential, IListLoadCallback<DataType> callback) {
        mCredential = credential;
        reloadList(callback);
    }

}
