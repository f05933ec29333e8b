package com.lorvivel.android.database.provider;

/**
 * What a provider URI asks for: the table (last path segment) and the optional group-by, having
 * and limit query parameters. DatabaseHelper.parseQueryUri builds it, LorvivelContentProvider
 * runs it.
 */
public class ProviderQuery {
    public final String table;
    public final String groupBy;
    public final String having;
    public final String limit;

    public ProviderQuery(ProviderQuery.Builder builder) {
        this.table = builder.table;
        this.groupBy = builder.groupBy;
        this.having = builder.having;
        this.limit = builder.limit;
    }

    public static class Builder {
        public String table;
        public String groupBy;
        public String having;
        public String limit;

        public Builder(String table) {
            this.table = table;
        }
    }
}
