package com.calmelio.beehd.gui;

/** Marks the screens whose code depends on what the engine was built with. */
public interface CompileTimeCondition
{
}
