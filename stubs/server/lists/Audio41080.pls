[playlist]
; Stand-in of the remote track server (see README): the list of Audio41080.
File1=/stream/live
Title1=Audio 41080 live
Length1=-1
File2=/audio/Audio41080/track.mp3
Title2=Audio 41080 track
Length2=1
NumberOfEntries=2
Version=2
