package com.zoho.platformai.ai.model.organization.costs;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An organisation's costs, one bucket per time span, and whether more pages follow.
 */
@Getter
@Setter
public class OrganizationCosts {
    private List<Bucket> buckets = new ArrayList<>();
    private boolean hasMore;
    private String nextPage;

    @Getter
    @Setter
    public static class Bucket {
        private long startTime;
        private long endTime;
        private double amount;
        private String currency;
    }
}
