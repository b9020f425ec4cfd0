// Stand-in for Brigadier (com.mojang.brigadier): CommandDispatcher. The built program only hands
// the dispatcher on (RegisterCommandsEvent); no command of the build registers with it.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
