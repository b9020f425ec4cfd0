// Stand-in for Player Animator: AnimationFormat, where an animation was read from.
package dev.kosmx.playerAnim.core.data;

public enum AnimationFormat {
    JSON_EMOTECRAFT
}
