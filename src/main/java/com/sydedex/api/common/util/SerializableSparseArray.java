package com.sydedex.api.common.util;

import android.util.SparseArray;

import java.io.Serializable;

/* SparseArray is not Serializable */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
}
