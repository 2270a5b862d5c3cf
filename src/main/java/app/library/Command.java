/*
 * Enumerates named operations; each constant's declared position fixes its ordinal(), so inserting
 * or reordering constants changes those numbers.
 */
package app.library;

public enum Command {
	SendPlaylistNames,
	SendSongsInPlaylist,
	ReceivePassword,
	ReceivePlayCounts,
	ReceiveSongRatings,
	SendFile,
	SendAlbumArt,
	ReceiveAmazonMp3,
	DoesTrackExist,
	ITunesException,
	IdentifyHost,
	GetPhotosToUpload,
	UploadPhoto,
	GetVideosToUpload,
	UploadVideo,
	ReceivePlaylists,
	ReceiveBookmarks,
	SendPlaylistNames2,
	SendSongsInPlaylist2,
	SendSongsInPlaylist3,
}
