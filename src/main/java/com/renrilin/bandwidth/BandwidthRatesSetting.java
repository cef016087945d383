/*
 * Holds bandwidth rates nested first by peak or off-peak, then LAN or WAN, then user present or
 * away, and returns the rate for a given peak state and presence. Until setBandwidthRates
 * succeeds, every rate is unlimited. setBandwidthRates parses JSON with Gson, using a custom
 * deserializer only for the innermost LanWanRates objects. It validates the whole tree from the
 * top down before replacing allRates, so bad input leaves the earlier rates in force.
 */
package com.renrilin.bandwidth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

class BandwidthRatesSetting {

    /**
     * The JSON root object, whose "peak" and "offPeak" entries each hold LAN and WAN rates.
     */
    private static class AllRates {

        private static class PeakRates {
            /**
             * Each presence state has a deprecated key and a current key. Validation requires
             * exactly one key of each pair, and the getters prefer the deprecated field whenever
             * it is set.
             */
            private static class LanWanRates {
                @Deprecated
                private static final String KEY_ACTIVE = "active";
                private static final String KEY_USER_IS_PRESENT = "userIsPresent";
                @Deprecated
                private static final String KEY_IDLE = "idle";
                private static final String KEY_USER_IS_AWAY = "userIsAway";

                @Deprecated
                @SerializedName(KEY_ACTIVE)
                private BandwidthRate activeRate;

                @SerializedName(KEY_USER_IS_PRESENT)
                private BandwidthRate userIsPresentRate;

                @Deprecated
                @SerializedName(KEY_IDLE)
                private BandwidthRate idleRate;

                @SerializedName(KEY_USER_IS_AWAY)
                private BandwidthRate userIsAwayRate;

                /**
                 * Fills only the current-key fields and leaves the deprecated ones null, so the
                 * unlimited defaults pass validate.
                 */
                private static LanWanRates unlimited() {
                    final LanWanRates rates = new LanWanRates();
                    rates.userIsPresentRate = BandwidthRate.unlimited();
                    rates.userIsAwayRate = BandwidthRate.unlimited();
                    return rates;
                }

                public BandwidthRate getBandwidthRate(final boolean userIsPresent) {
                    return userIsPresent ? this.getUserIsPresentRate() : this.getUserIsAwayRate();
                }

                private BandwidthRate getUserIsPresentRate() {
                    return (this.activeRate != null) ? this.activeRate : this.userIsPresentRate;
                }

                private BandwidthRate getUserIsAwayRate() {
                    return (this.idleRate != null) ? this.idleRate : this.userIsAwayRate;
                }

                public void validate() {
                    try {
                        // The XOR fails when both keys of a pair are given or when neither is. For
                        // example, sending both "active" and "userIsPresent" is rejected.
                        Preconditions.checkArgument(this.activeRate != null ^ this.userIsPresentRate != null,
                                String.format("Must provide either '%s' or '%s'", KEY_ACTIVE, KEY_USER_IS_PRESENT));
                        Preconditions.checkArgument(this.idleRate != null ^ this.userIsAwayRate != null,
                                String.format("Must provide either '%s' or '%s'", KEY_IDLE, KEY_USER_IS_AWAY));

                    } catch (final Exception e) {
                        throw new JsonParseException(e.getMessage());
                    }
                }

                @Override
                public String toString() {
                    return String.format("userIsPresentRate=%s, userIsAwayRate=%s", getUserIsPresentRate(), getUserIsAwayRate());
                }
            }

            private static final String KEY_LAN = "lan";
            private static final String KEY_WAN = "wan";

            @SerializedName(KEY_LAN)
            private LanWanRates lanRates;

            @SerializedName(KEY_WAN)
            private LanWanRates wanRates;


            private static PeakRates unlimited() {
                final PeakRates rates = new PeakRates();
                rates.lanRates = LanWanRates.unlimited();
                rates.wanRates = LanWanRates.unlimited();
                return rates;
            }

            /**
             * true selects the LAN rates and false the WAN rates.
             */
            public LanWanRates getLan(final boolean lan) {
                return lan ? this.lanRates : this.wanRates;
            }

            /**
             * Both LAN and WAN are required, and the inner error is kept as the cause so the
             * message chain shows which branch failed.
             */
            public void validate() {
                try {
                    Preconditions.checkNotNull(this.lanRates, "lanRates not provided");
                    this.lanRates.validate();
                } catch (final Exception e) {
                    throw new JsonParseException("Invalid setting in lan rates", e);
                }

                try {
                    Preconditions.checkNotNull(this.wanRates, "wanRates not provided");
                    this.wanRates.validate();
                } catch (final Exception e) {
                    throw new JsonParseException("Invalid setting in wan rates", e);
                }
            }

            @Override
            public String toString() {
                return String.format("lanRates=[%s], wanRates=[%s]", this.lanRates, this.wanRates);
            }
        }


        private static final String KEY_PEAK = "peak";
        private static final String KEY_OFF_PEAK = "offPeak";

        @SerializedName(KEY_PEAK)
        private PeakRates peakRates;

        @SerializedName(KEY_OFF_PEAK)
        private PeakRates offPeakRates;

        private static AllRates unlimited() {
            final AllRates rates = new AllRates();
            rates.peakRates = PeakRates.unlimited();
            rates.offPeakRates = PeakRates.unlimited();
            return rates;
        }

        public PeakRates getPeak(final boolean peak) {
            return peak ? this.peakRates : this.offPeakRates;
        }

        /**
         * Errors nest three deep. A missing "idle"/"userIsAway" pair under offPeak.wan surfaces as
         * "Invalid setting in off peak rates", caused by "Invalid setting in wan rates", caused by
         * the "Must provide either" message.
         */
        public void validate() {
            try {
                Preconditions.checkNotNull(this.peakRates, "Peak rates not provided");
                this.peakRates.validate();
            } catch (final Exception e) {
                throw new JsonParseException("Invalid setting in peak rates", e);
            }

            try {
                Preconditions.checkNotNull(this.offPeakRates, "Off peak rates not provided");
                this.offPeakRates.validate();
            } catch (final Exception e) {
                throw new JsonParseException("Invalid setting in off peak rates", e);
            }
        }

        @Override
        public String toString() {
            return String.format("peakRates=[%s], offPeakRates=[%s]", this.peakRates, this.offPeakRates);
        }

    }


    @VisibleForTesting
    AllRates allRates;

    /**
     * Starting from unlimited rates lets getBandwidthRate answer before any JSON has been applied.
     */
    public BandwidthRatesSetting() {
        this.allRates = AllRates.unlimited();
    }

    public BandwidthRate getBandwidthRate(final boolean isPeak, final boolean isUserPresent) {

        // getLan(false) always selects the WAN branch, so the LAN entries are validated but never
        // returned. For example, isPeak=true with isUserPresent=false yields the peak WAN "idle"
        // rate if set, otherwise its "userIsAway" rate.
        final BandwidthRate rate = this.allRates.getPeak(isPeak).getLan(false).getBandwidthRate(isUserPresent);

        return rate;
    }

    /**
     * The deprecated "active" and "idle" keys are read as kilobytes per second, while
     * "userIsPresent" and "userIsAway" are read as kilobits per second. The same number therefore
     * gives different rates under the old and new keys.
     */
    private static final JsonDeserializer<AllRates.PeakRates.LanWanRates> lanWanRatesDeserializer = new JsonDeserializer<AllRates.PeakRates.LanWanRates>() {
        @Override
        public AllRates.PeakRates.LanWanRates deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            final AllRates.PeakRates.LanWanRates rate = new AllRates.PeakRates.LanWanRates();
            final JsonObject jsonObj = json.getAsJsonObject();

            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_ACTIVE)) {
                // Each value goes through getAsString and Float.parseFloat, so a JSON number and a
                // numeric string such as "512" both work, while a non-numeric string throws
                // NumberFormatException.
                rate.activeRate = BandwidthRate.inKiloBytesPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_ACTIVE).getAsString()));
            }

            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_USER_IS_PRESENT)) {
                rate.userIsPresentRate = BandwidthRate.inKiloBitsPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_USER_IS_PRESENT).getAsString()));
            }

            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_IDLE)) {
                rate.idleRate = BandwidthRate.inKiloBytesPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_IDLE).getAsString()));
            }

            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_USER_IS_AWAY)) {
                rate.userIsAwayRate = BandwidthRate.inKiloBitsPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_USER_IS_AWAY).getAsString()));
            }

            return rate;
        }
    };

    public void setBandwidthRates(final String jsonRate) {
        // Only LanWanRates has a custom adapter. AllRates and PeakRates are filled by Gson
        // reflection through their SerializedName keys, so "peak", "offPeak", "lan" and "wan" must
        // match exactly, case included.
        final Gson gson = new GsonBuilder().registerTypeAdapter(AllRates.PeakRates.LanWanRates.class, BandwidthRatesSetting.lanWanRatesDeserializer)
                .create();
        final AllRates rates = gson.fromJson(jsonRate, AllRates.class);
        // Validating before the assignment keeps allRates unchanged when the new JSON is rejected.
        rates.validate();
        this.allRates = rates;
    }

    @Override
    public String toString() {
        return this.allRates.toString();
    }
}
