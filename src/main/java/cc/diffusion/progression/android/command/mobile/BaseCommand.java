package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;

import org.apache.commons.validator.GenericValidator;

public abstract class BaseCommand implements
        ICommand, Serializable {

    protected BaseCommand() {
        super();
    }

    /**
     * Builds the search query finding a node by client uid and label.
     *
     * @param clientUid uid of the node's client, may be blank
     * @param nodeLabel label of the node
     * @return the query
     */
    protected StringBuilder buildNodeQuery(final String clientUid, final String nodeLabel) {
        final StringBuilder searchQuery = new StringBuilder();
        if(GenericValidator.isBlankOrNull(clientUid)) {// find on null client
            searchQuery.append("client.id IS NULL");
        } else { // find on not null clientUid
            searchQuery.append("client.uid = '");
            searchQuery.append(escapeQuotes(clientUid));
            searchQuery.append("'");
        }

        searchQuery.append(" AND " + " label = '");
        searchQuery.append(escapeQuotes(nodeLabel));
        searchQuery.append("'");
        return searchQuery;
    }

    // doubles single quotes so the value stays inside its quoted literal
    private static String escapeQuotes(final String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
