// Stand-in for Distant Horizons's Chunky accessor: the instance the Optimiser mod looks up; not DH's code.
package com.seibel.distanthorizons.common.wrappers.modAccessor;

import com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractChunkyAccessor;

public class ChunkyAccessor extends AbstractChunkyAccessor {
}
