package io.parking.core.data.wallet;

import com.google.gson.annotations.SerializedName;

/**
 * One wallet charge: value is the amount credited to the wallet, fee what the funding source is
 * charged for it. getAmount() is the credited value, as the amount pickers name it.
 */
public final class ChargeOptions {
    @SerializedName("value")
    private final float value;
    @SerializedName("fee")
    private final float fee;

    public ChargeOptions(float value, float fee) {
        this.value = value;
        this.fee = fee;
    }

    public float getValue() {
        return value;
    }

    public float getFee() {
        return fee;
    }

    public float getAmount() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChargeOptions)) return false;
        ChargeOptions other = (ChargeOptions) o;
        return Float.compare(value, other.value) == 0 && Float.compare(fee, other.fee) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(value) + Float.hashCode(fee);
    }

    @Override
    public String toString() {
        return "ChargeOptions(value=" + value + ", fee=" + fee + ")";
    }
}
