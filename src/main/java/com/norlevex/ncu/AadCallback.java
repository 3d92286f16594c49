package com.norlevex.ncu;

import com.norlevex.ncl.NclCallback;

/**
 * Callback interface for classes that want to catch AAD events.
 */
public interface AadCallback extends NclCallback {
}
