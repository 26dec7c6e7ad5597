// Stand-in for the maker's SDK displayable (MIDP Displayable), a type only.
package com.herocraft.sdk.android;

public class hw {
}
