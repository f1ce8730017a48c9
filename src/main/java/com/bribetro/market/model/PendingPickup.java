/*
 * Item held for an owner as bytes, with a reason text.
 */
package com.bribetro.market.model;

import java.util.UUID;

public record PendingPickup(long id, UUID ownerUuid, byte[] itemBytes, String reason, long createdAt) {
}
