package org.cocos2dx.cpp;

/**
 * Empty abstract class with no members; it cannot be instantiated.
 */
public abstract class SplashLayoutIds {
}
