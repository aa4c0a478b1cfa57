/*
 * Immutable value read from JSON by Gson through its SerializedName keys, holding a space's id,
 * its number text and whether it is open. Equality and hash cover all three fields, so two reads
 * of one space compare unequal once its open flag changes.
 */
package io.parking.core.data.space;

import com.google.gson.annotations.SerializedName;
import java.util.Objects;

/**
 * A numbered parking space of a zone; open tells whether it can be parked in now.
 */
public final class Space {
    @SerializedName("id")
    private final long id;
    @SerializedName("number")
    private final String number;
    @SerializedName("is_open")
    private final boolean open;

    public Space(long id, String number, boolean open) {
        this.id = id;
        this.number = number;
        this.open = open;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Space)) return false;
        Space other = (Space) o;
        // Number may be null; Objects.equals treats two null numbers as equal.
        return id == other.id && open == other.open && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, open);
    }

    @Override
    public String toString() {
        return "Space(id=" + id + ", number=" + number + ", open=" + open + ")";
    }
}
