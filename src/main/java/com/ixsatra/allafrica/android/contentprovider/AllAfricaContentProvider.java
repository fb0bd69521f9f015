package com.ixsatra.allafrica.android.contentprovider;

import com.zensadex.api.ZensaDexProvider;

/**
 * Adds nothing of its own; all provider behaviour comes from ZensaDexProvider.
 */
public class AllAfricaContentProvider extends ZensaDexProvider {

}
