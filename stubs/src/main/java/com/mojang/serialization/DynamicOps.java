// Stand-in for DataFixerUpper's DynamicOps: names the serialized form (here only JSON).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
