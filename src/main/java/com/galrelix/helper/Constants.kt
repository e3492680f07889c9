package com.galrelix.helper

class Constants {
    companion object {
        const val BRAND = "20"
        const val BRAND_NAME = "SampleShop"

        const val CARD_CACHE = "card_cache"
        const val AUTH_USER = "auth_user"


        /**
         * The API base, ending in api/v2/; the system property api.base_url replaces it when set.
         */
        val BASE_URL = System.getProperty("api.base_url") ?: "https://sampleshop.example/api/v2/"
        /**
         * The dash, news and generic icon constants point to the same upload folder, so each must
         * be changed separately.
         */
        const val DASH_ICON_URL = "https://sampleshop.example/uploads/card/"
        const val NEWS_ICON_URL = "https://sampleshop.example/uploads/card/"
        const val ICON_URL = "https://sampleshop.example/uploads/card/"
        const val BANNER_URL = "https://sampleshop.example/uploads/banner/"
    }

}
