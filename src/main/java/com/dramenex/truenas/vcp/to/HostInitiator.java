/*
 * Maps an iSCSI initiator group read from a storage array and gives it value equality over its id
 * and its initiator list.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Objects;

/**
 * An iSCSI initiator group of a storage array: the IQNs allowed to reach its targets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HostInitiator {

    private int id;

    private List<String> initiators;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<String> getInitiators() {
        return initiators;
    }

    public void setInitiators(List<String> initiators) {
        this.initiators = initiators;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and is false for null, so no separate null check is
        // needed.
        if (!(o instanceof HostInitiator)) {
            return false;
        }
        HostInitiator other = (HostInitiator) o;
        // Lists compare element by element in order, so the same IQNs in another order make two
        // groups unequal; two null lists count as equal.
        return id == other.id && Objects.equals(initiators, other.initiators);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal groups hash alike.
        return Objects.hash(id, initiators);
    }

    @Override
    public String toString() {
        return "HostInitiator [id=" + id + ", initiators=" + initiators + "]";
    }
}
