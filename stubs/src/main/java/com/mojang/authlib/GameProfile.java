// Stand-in for authlib's GameProfile: a player's id and name, read through the record accessors.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
