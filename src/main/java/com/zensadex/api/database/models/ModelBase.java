package com.zensadex.api.database.models;

/**
 * Base abstract class to store the commonly used/useful properties across all
 * models shared across the classes
 */
public abstract class ModelBase {

    /**
     * Stores the column name "_id" that is available
     * across models
     */
    protected static final String idString = "_id";

    /**
     * Stores the columnName for the "_id" column in table.
     */
    protected static final String[] base_columns = {idString};

}
