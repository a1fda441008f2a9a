package com.bridelin.fileSystem.subscriptions;

// synthetic class for accessing the private constructor from inner classes
class ResourceReadSubscriptionImpl$1
{
}
