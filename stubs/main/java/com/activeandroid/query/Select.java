// Stand-in for ActiveAndroid's Select: starts a query over one Model table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
