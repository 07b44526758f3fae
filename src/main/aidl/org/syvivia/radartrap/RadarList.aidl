package org.syvivia.radartrap;

parcelable RadarList;
