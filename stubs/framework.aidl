// Stands in for the Android SDK's framework.aidl, which can't be had here: declares the framework parcelables that the AIDL files use.
parcelable android.content.Intent;
