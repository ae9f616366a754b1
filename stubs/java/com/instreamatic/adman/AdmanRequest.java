// Stand-in for the ad SDK's ad request.
package com.instreamatic.adman;

public class AdmanRequest {
    private final Integer siteId;
    private final Region region;
    private final Type type;

    private AdmanRequest(Builder b) {
        siteId = b.siteId;
        region = b.region;
        type = b.type;
    }

    public static class Builder {
        private Integer siteId;
        private Region region;
        private Type type;

        public Builder setSiteId(Integer v) { siteId = v; return this; }
        public Builder setRegion(Region v) { region = v; return this; }
        public Builder setType(Type v) { type = v; return this; }
        public AdmanRequest build() { return new AdmanRequest(this); }
    }
}
