package com.pridetia.germanyradio;

    final class Radio94788$15 implements
            ShoutcastInfoTask.ResultListener {

        /**
         * Instantiates a new shoutcast result listener.
         */
        Radio94788$15(Radio94788 r, AudioItem ai) {
            radio = r;
            this.ai = ai;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            radio.showStreamTrackInfo(ai, shoutcastInfo);
        }

        @Override
        public final void onError(String text, int status) {
            // Only codes -3 and -1 record the text as lastFailedUrl. Any other error code is
            // ignored.
            if (status == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE
                    || status == ShoutcastInfoTask.ERROR_BAD_URL) {
                radio.lastFailedUrl = text;
            }
        }

        private final Radio94788 radio;

        private final AudioItem ai;

    }
