// Stand-in for Brigadier (com.mojang.brigadier): Message, text a command can show.
package com.mojang.brigadier;

public interface Message {
	String getString();
}
