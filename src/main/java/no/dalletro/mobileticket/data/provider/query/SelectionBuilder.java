package no.dalletro.mobileticket.data.provider.query;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.provider.base.ColumnDefinition;

/**
 * Builds the selection, its arguments and the sort order of a provider query.
 */
public class SelectionBuilder {
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<>();
    private final StringBuilder sortOrder = new StringBuilder();

    public SelectionBuilder where(ColumnDefinition column, Object value) {
        if (selection.length() > 0)
            selection.append(" AND ");
        selection.append(column.getName()).append(" = ?");
        selectionArgs.add(String.valueOf(value));
        return this;
    }

    public SelectionBuilder orderBy(ColumnDefinition column, boolean ascending) {
        if (sortOrder.length() > 0)
            sortOrder.append(", ");
        sortOrder.append(column.getName()).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public String getSelection() {
        return selection.length() == 0 ? null : selection.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
    }

    public String getSortOrder() {
        return sortOrder.length() == 0 ? null : sortOrder.toString();
    }
}
