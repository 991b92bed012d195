/*
 * Adds Java serialization to SparseArray by writing the entry count followed by each key and
 * value, and reading them back with put. Deserialization first runs SparseArray's no-argument
 * constructor, as the non-serializable superclass, so the array starts empty. Every value must
 * itself be serializable.
 */
package com.sydedex.api.common.util;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/* SparseArray is not Serializable */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            out.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        for (int i = in.readInt(); i > 0; i--) {
            put(in.readInt(), (E) in.readObject());
        }
    }
}
