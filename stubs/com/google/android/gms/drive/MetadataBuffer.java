/* Stand-in for Drive's MetadataBuffer (see Drive). */
package com.google.android.gms.drive;

public interface MetadataBuffer extends Iterable<Metadata> {
    int getCount();
}
