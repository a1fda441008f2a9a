/*
 * Extends the docstore settings with an observable docstore id and a check that can fail with
 * BridelinException.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

public interface DocstoreInfoInternal
    extends DocstoreInfo
{
    public ObservableString getDocstoreId();

    public boolean isUsedByGlobalSchema() throws BridelinException;
}
