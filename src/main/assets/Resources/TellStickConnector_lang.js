var i18n = {
    en: {},
    fr: {
        "Telldus TellStick through Telldus Live": "TellStick Telldus via Telldus Live",
        "Connecting...": "Connexion...", "Authorization failed": "L'autorisation a échoué",
        "Could not reach Telldus Live": "Telldus Live est injoignable", "Connected as": "Connecté en tant que",
        "Refresh": "Rafraîchissement"
    }
};
