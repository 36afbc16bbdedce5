/*
 * Stand-in for the Qualator SDK's RegistryAddress, which no package registry serves: the contract
 * addresses that the delegator proxy answers to qualator_getAllServiceAddress.
 */
package com.qualator.core.protocol.data;

import lombok.Data;

@Data
public class RegistryAddress {

    private String identityRegistry;

    private String publicKeyResolver;

}
