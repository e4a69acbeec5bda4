/*
 * Names the two algorithms the protocol supports, SM4 and SM2.
 */
package com.zentafen.kms.sdk.ed;

/**
 * 协议支持的算法，sm4，sm2
 */
public enum Algorithm {
    SM4,
    SM2}
