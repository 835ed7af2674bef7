/*
 * Names the single player kind the screens request.
 */
package net.mivorio.dev353832.app351666;

/**
 * Kind of player the screens ask for. Only STREAM is used; PLAYER_TYPE extra 0 stands for it.
 */
public enum PlayerType
{
	STREAM
}
