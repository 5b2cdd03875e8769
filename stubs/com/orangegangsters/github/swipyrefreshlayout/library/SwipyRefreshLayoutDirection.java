// Stand-in for SwipyRefreshLayout's SwipyRefreshLayoutDirection: which end(s) of the list refresh.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
