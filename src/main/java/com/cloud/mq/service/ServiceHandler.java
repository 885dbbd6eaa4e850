package com.cloud.mq.service;

/**
 * Marker interface for objects whose public, non-static methods annotated
 * with {@link ServiceMethod} are exposed as service methods.
 */
public interface ServiceHandler {
}
