/*
 * Greater-than-or-equals criteria operator that sends IP address values to IPAddressValidator and
 * otherwise also accepts equal string forms.
 */
package com.zoho.log360.casb.crps.policy.operators;

import com.manageengine.criteriamatcher.common.operation.GreaterThanOrEquals;
import com.zoho.log360.casb.crps.policy.validator.IPAddressValidator;

import java.util.Objects;

public class CustomGreaterThanOrEquals extends GreaterThanOrEquals {

    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // A null actual value is rejected before any comparison is tried.
        if (Objects.isNull(actualValue)) {
            return false;
        }
        if (IPAddressValidator.isIPAddress(String.valueOf(actualValue))) {
            return IPAddressValidator.isIPAddressGreaterThanExpectedValue((String) actualValue, (String) expectedValue);
        }
        // The string-form check makes expected 5 and actual "5" match whatever the base operator
        // returns.
        return super.match(expectedValue, actualValue) || expectedValue.toString().equals(actualValue.toString());
    }
}
